/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.resource.ResManager: multi-language resources.
   There are no resource bundles here: the given (Chinese) text is returned with %1..%n replaced by the arguments. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return replaceArgs(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return replaceArgs(text, args);
    }

    /** Replaces %1..%n (highest index first so that %1 does not eat %10) and, for %s texts, %s in order. */
    static String replaceArgs(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        boolean numbered = false;
        for (int i = args.length; i >= 1; i--) {
            String token = "%" + i;
            if (result.contains(token)) {
                numbered = true;
                result = result.replace(token, String.valueOf(args[i - 1]));
            }
        }
        if (!numbered && result.contains("%s")) {
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int pos = 0;
            while (pos < result.length()) {
                int p = result.indexOf("%s", pos);
                if (p < 0 || argIndex >= args.length) {
                    sb.append(result, pos, result.length());
                    break;
                }
                sb.append(result, pos, p).append(String.valueOf(args[argIndex++]));
                pos = p + 2;
            }
            result = sb.toString();
        }
        return result;
    }
}
