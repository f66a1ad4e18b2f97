package br.com.ralronex.multitenant.hook;

/**
 * Thrown by a hook that failed; getHook names the hook's class.
 */
public class HookException extends Exception {

    private final Class<?> hook;

    public HookException(Class<?> hook, String message) {
        super(message);
        this.hook = hook;
    }

    public Class<?> getHook() {
        return hook;
    }
}
