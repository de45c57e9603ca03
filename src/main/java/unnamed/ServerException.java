package unnamed;

/**
 * Unchecked exception carrying an ApiError payload and using the payload's key as its message, so
 * the payload must not be null.
 */
public final class ServerException extends RuntimeException {
    private final ApiError payload;

    public ServerException(ApiError payload) {
        super(payload.getKey());
        this.payload = payload;
    }

    public ApiError getPayload() {
        return payload;
    }
}
