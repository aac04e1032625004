/*
 * Holds one scheduled callback between two users and defines how callbacks sort and match.
 * compareTo orders by epoch, then fromUser, then toUser. equals and hashCode look only at the user
 * pair, so two callbacks for the same pair at different epochs are equal but do not tie in sort
 * order.
 */
package com.welrozo.model;

public class CallbackObject implements Comparable<CallbackObject> {

    private String fromUser;

    private String toUser;

    private String scheduledAt;

    private String status;

    private String mediaType;

    private long epoch;


    public CallbackObject() {

    }

    /**
     * Sets every field from its arguments and stores time as scheduledAt. The status always starts
     * at pending, while the no-arg constructor leaves all strings null and epoch at 0.
     */
    public CallbackObject(String fromUser, String toUser, String mediaType, long epoch, String time) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.mediaType = mediaType;
        this.epoch = epoch;
        this.scheduledAt = time;
        this.status = "pending";
    }

    @Override
    public int compareTo(CallbackObject other) {

        // Example: epochs 100 and 200 give a negative result. Equal epochs fall through to the
        // user names, so fromUser a sorts before b. Both fromUser and toUser must be non-null when
        // a tie reaches them, since they are dereferenced.
        int cmp = Long.compare(this.epoch, other.epoch);
        if (cmp == 0) {
            cmp = this.fromUser.compareTo(other.fromUser);
            if (cmp == 0) {
                cmp = this.toUser.compareTo(other.toUser);
            }
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CallbackObject)) return false;
        CallbackObject that = (CallbackObject) obj;
        // Only the user pair decides equality; epoch, status, mediaType and scheduledAt are
        // ignored, and both fromUser values must be non-null.
        return fromUser.equals(that.fromUser) && toUser.equals(that.toUser);
    }

    @Override
    public int hashCode() {
        // Joins the pair as from:to, so equal user pairs always give the same string and therefore
        // the same hash, matching equals.
        return (fromUser + ":" + toUser).hashCode();
    }

    /**
     * @return user who scheduled the callback
     */
    public String getFromUser() {
        return fromUser;
    }

    /**
     * @return user to be called
     */
    public String getToUser() {
        return toUser;
    }

    /**
     * @return date-time at which this callback was scheduled
     */
    public String getScheduledAt() {
        return scheduledAt;
    }

    /**
     * @return status of the callback, <code>pending</code> when created
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return media type of the callback
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * @return epoch by which callbacks are ordered
     */
    public long getEpoch() {
        return epoch;
    }

    public void setFromUser(final String fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(final String toUser) {
        this.toUser = toUser;
    }

    public void setScheduledAt(final String scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setMediaType(final String mediaType) {
        this.mediaType = mediaType;
    }

    public void setEpoch(final long epoch) {
        this.epoch = epoch;
    }
}
