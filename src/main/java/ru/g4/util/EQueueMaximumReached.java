package ru.g4.util;

/**
 * Исключение возникающее в случае если очередь достигла своей максимальной
 * величины
 */
public class EQueueMaximumReached extends Exception {

    private static final long serialVersionUID = 625724899410057086L;

    /**
     * Checked, so callers must handle it. FileQueueProxy throws it once the DB holds more than
     * MAX_OBJECT_IN_DB tags.
     */
    public EQueueMaximumReached() {
        super();
    }

    public EQueueMaximumReached(String message, Throwable cause) {
	super(message, cause);
    }

    public EQueueMaximumReached(String message) {
	super(message);
    }

    public EQueueMaximumReached(Throwable cause) {
	super(cause);
    }

}
