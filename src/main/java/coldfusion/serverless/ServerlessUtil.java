/*
 * Reads one environment variable on each call; nothing is cached.
 */
package coldfusion.serverless;

/**
 * Tells whether the engine runs in a serverless function (AWS Lambda), where its files are read
 * from the function's package and nothing may be written beside them.
 */
public final class ServerlessUtil
{
    private ServerlessUtil()
    {
    }

    /** True inside AWS Lambda, which names the running function in AWS_LAMBDA_FUNCTION_NAME. */
    public static boolean isLambdaEnv()
    {
        String name = System.getenv("AWS_LAMBDA_FUNCTION_NAME");
        // A variable that is set but empty counts as not running in Lambda.
        return name != null && !name.isEmpty();
    }
}
