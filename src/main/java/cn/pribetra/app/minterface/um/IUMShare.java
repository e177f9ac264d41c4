/*
 * Declares an empty interface with no methods.
 */
package cn.pribetra.app.minterface.um;

public interface IUMShare {

}
