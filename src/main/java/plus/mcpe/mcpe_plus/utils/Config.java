/*
 * Holds the Bmob access key, application ids for release and debug, and secret key as constants.
 */
package plus.mcpe.mcpe_plus.utils;

public class Config {
    public static final String accessKey = "YOUR_BMOB_ACCESS_KEY";
    public static final String applicationId = "YOUR_BMOB_APPLICATION_ID";

    public static final String applicationId_DEBUG = "YOUR_BMOB_DEBUG_APPLICATION_ID";
    public static final String secretKey = "YOUR_BMOB_SECRET_KEY";
}
