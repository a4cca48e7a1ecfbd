/*
 * Checked exception that carries only a message about an upload that did not succeed.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

public class UnsuccessfulUploadException extends Exception {

    public UnsuccessfulUploadException(String msg) {
        super(msg);
    }
}
