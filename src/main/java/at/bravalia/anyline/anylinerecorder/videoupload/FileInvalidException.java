/*
 * Checked exception that carries only a message about a file judged invalid.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

public class FileInvalidException extends Exception {

    public FileInvalidException(String msg) {
        super(msg);
    }
}
