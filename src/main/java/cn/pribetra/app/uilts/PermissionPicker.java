package cn.pribetra.app.uilts;

/**
 * The picker and permission helper {@link PickerLauncher}, under the name part of the code uses.
 */
public class PermissionPicker extends PickerLauncher {
}
