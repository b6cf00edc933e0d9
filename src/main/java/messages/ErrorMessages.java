/*
 * Builds error message strings: one for an instance that was never created, and one saying whether
 * a method must run before or after loadDocumentFromFile, depending on isDocEnabled.
 */
package messages;

public abstract class ErrorMessages {

    public static String noInstanceMessage(String objName, String appendix) {
        return "No " + objName + " instance created. " + appendix +".";
    }

    public static String callOrderMessage(String method, boolean isDocEnabled) {
        String message = "The " + method;
        if (isDocEnabled) {
            message += " method must be called after the loadDocumentFromFile method.";
        } else {
            message += " method must be called before the loadDocumentFromFile method.";
        }
        return message;
    }
}
