/*
 * Package-private single-method callback that passes a PermConstants value to its implementer.
 */
package cn.pribetra.app.system.activity.perm;

interface BatchClaimDialog$Listener {
    void onFinished(PermConstants permConstants);
}
