/*
 * Lets a component, implemented here by WifiHugger, request and check runtime permissions and
 * subscribe listeners to the results.
 */
package at.cynevo.wifihugger;

public interface IPermissionHost {
    public abstract void requestPermissions(int requestCode, String[] permissions);
    public abstract boolean hasPermission(String permission);
    public abstract void registerObserver(IPermissionResultListener listener);
    public abstract void removeObserver(IPermissionResultListener listener);
}
