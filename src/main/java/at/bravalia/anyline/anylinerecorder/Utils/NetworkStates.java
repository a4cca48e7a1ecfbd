/*
 * Plain int codes for network states; each of the five values is distinct.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

public class NetworkStates {

    public final static int STATUS_WIFI_ON = 1;
    public final static int STATUS_SWITCH_ON_DATA_OFF = 2;
    public final static int STATUS_DATA_ON_SWITCH_OFF = 3;
    public final static int STATUS_DATA_ON_SWITCH_ON = 4;
    public final static int STATUS_NO_INTERNET = 5;
}
