/*
 * Receives the outcome of a permission request that an IPermissionHost passes on to its observers.
 */
package at.cynevo.wifihugger;

public interface IPermissionResultListener {
   public abstract void onRequestPermissionResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults);
}
