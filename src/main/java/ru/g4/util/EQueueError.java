package ru.g4.util;

/**
 * Класс ошибки, которая может возникнуть во время работы с очередью
 */
public class EQueueError extends Error {

    private static final long serialVersionUID = -8125959237621535136L;

    /**
     * Unchecked error for queue failures. FileQueueProxy throws it when the initial DB count
     * fails.
     */
    public EQueueError() {
        super();
    }

    public EQueueError(String message) {
	super(message);
    }

    public EQueueError(String message, Throwable cause) {
	super(message, cause);
    }

    public EQueueError(Throwable cause) {
	super(cause);
    }

}
