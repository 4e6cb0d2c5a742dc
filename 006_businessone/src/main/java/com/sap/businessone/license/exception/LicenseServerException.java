/*
 * Exception for license-server failures that carries a ServerExceptionType and the arguments for
 * its message. One constructor also takes a cause. The exceptionType and args fields it assigns
 * are inherited from LicenseManagerException.
 */
package com.sap.businessone.license.exception;

public class LicenseServerException extends LicenseManagerException {

    private static final long serialVersionUID = 1L;

    public enum ServerExceptionType {
        CorbaError, DataCorrupted, ExchangeError, NotAuthenticated, UserNotConnected, LicenseError, LicenseServerInternalError, LicenseFileContentError, HttpError;
    }

    public LicenseServerException(Throwable cause,ServerExceptionType type, Object... args) {
        super(cause);
        this.exceptionType = type;
        this.args = args;
    }

    public LicenseServerException(ServerExceptionType type, Object... args) {
        this.exceptionType = type;
        this.args = args;
    }

    public ServerExceptionType getExceptionType() {
        return exceptionType;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }
    
}
