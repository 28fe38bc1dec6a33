/*
 * A one-field record written to the database; what counts is that it exists, and the no-argument
 * constructor lets the database build it when reading.
 */
package simpson.simpson.model;

/**
 * Stored once per account under baseIfo/<uid>/baseInfo on its first sign-in; its presence is what
 * tells a later sign-in that the welcome messages were sent.
 */
public class BaseUserInfo {

    private boolean flag;

    /** For the database. */
    public BaseUserInfo() {
    }

    public BaseUserInfo(boolean flag) {
        this.flag = flag;
    }
}
