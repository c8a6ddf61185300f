package unnamed;

/**
* ISL Exception, carrying a numeric error code and an optional detail
* object, which may be a Throwable that caused this exception.
*/
public final class IslException extends Exception {

	private int code;
	private Object detail;

	public IslException(int code, Object detail) {
		this.code = code;
		this.detail = detail;
	}

	/**
	 * Also selects the message: getMessage looks up this code, then code / 100.
	 */
	public final int getCode() {
		return code;
	}

	public final Object getDetail() {
		return detail;
	}

    public final String toString() {
        if (code==3003 && detail != null) {
            // Code 3003 shows only the detail, when it has one
            return detail.toString();
        } else {
            StringBuffer sb = new StringBuffer("ISL" + code);
            if (detail != null) {
                String extraInfo = "\n- " + detail;
                if (detail instanceof Throwable) {
                    // A Throwable detail is labelled as the cause.
                    extraInfo = "\n- (Cause: " + detail + ")";
                }
                sb.append(extraInfo);
            }
            return sb.toString();
        }
    }

    public final String getMessage() {
        StringBuffer sb = new StringBuffer();
        String def = ErrorMessages.describe(code);
        // For example 1205 falls back to the message for 12.
        if (def == null) def = ErrorMessages.describe(code / 100);
        sb.append(def).append(" ");
        if (detail instanceof Throwable) {
            Throwable t = (Throwable)detail;
            String msg = t.getMessage();
            if (msg != null) sb.append("\n- " + msg);
        } else if (detail != null) {
            sb.append("\n- " + detail.toString());
        }
        return sb.toString();
    }
}
