package pl.garvorio.webflowmanual;

/**
 * Stałe builda.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.garvorio.webflowmanual";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1";
    public static final int VERSION_CODE = 1;

    /** Endpoint weryfikacji kluczy licencyjnych. */
    public static final String LICENSE_CHECK_URL =
            "https://license-server.example/check_key.php";
}
