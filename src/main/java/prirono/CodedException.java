package prirono;

import prirono.syncexec2.StatusCodes;

/**
 * A checked exception that carries a status code, such as 40029 for "failed".
 */
public class CodedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public CodedException(int code) {
        super(StatusCodes.describe(code));
        this.code = code;
    }

    /**
     * @return the status code
     */
    public final int getCode() {
        return this.code;
    }
}
