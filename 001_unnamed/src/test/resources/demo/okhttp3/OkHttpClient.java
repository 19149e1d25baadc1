package okhttp3;

/** The two OkHttpClient constructor calls of okhttp3, and a Call, which marks an app as using okhttp3. */
public class OkHttpClient {

    public OkHttpClient() {
        this(new Builder());
    }

    OkHttpClient(Builder builder) {
    }

    public static final class Builder {

        public OkHttpClient build() {
            return new OkHttpClient(this);
        }
    }
}

interface Call {
}
