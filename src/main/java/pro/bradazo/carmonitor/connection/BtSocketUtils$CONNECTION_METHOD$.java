/*
 * Declares an empty public class with no fields or methods.
 */
package pro.bradazo.carmonitor.connection;

public class BtSocketUtils$CONNECTION_METHOD$ {
}
