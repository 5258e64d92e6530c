package billing;

/**
 * Parameters holding a purchase token.
 */
public final class PurchaseParams{
    private String token;
    /**
     * Constructs a new builder of {@link PurchaseParams}.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private PurchaseParams() {}

    public String getToken() {
        return token;
    }

    public static final class Builder {
        private Builder() {}
        private String token;

        /**
         * Constructs a {@link PurchaseParams} object based on the data provided to the builder.
         * Throws if no token was set.
         */
        public PurchaseParams build() {
            // A null token is rejected here, so every built instance carries a non-null token; an
            // empty string still passes.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            PurchaseParams result = new PurchaseParams();
            // Goes through the static package-level setter because the token field of the new
            // instance is private and has no instance setter.
            PurchaseParams.setToken(result, token);
            return result;
        }

        /**
         * Sets the purchase token
         *
         * @param token the purchase token
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }
    /**
     * Package-private so only code in this package can assign a token after construction.
     */
    static void setToken(PurchaseParams purchaseInfo, String token) {
        purchaseInfo.token = token;
    }
}
