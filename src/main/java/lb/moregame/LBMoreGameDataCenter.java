/*
 * Declares an empty public class with no fields or methods.
 */
package lb.moregame;

public class LBMoreGameDataCenter {
}
