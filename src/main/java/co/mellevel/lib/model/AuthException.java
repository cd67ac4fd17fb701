package co.mellevel.lib.model;

import java.io.IOException;

/**
 * Thrown when the API refuses the request's credentials (HTTP 401 or 403).
 */
public class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }
}
