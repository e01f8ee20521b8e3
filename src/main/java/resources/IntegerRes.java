/*
 * Holds a single integer identifier written as a literal value instead of being read from R.
 */
package resources;

public abstract class IntegerRes {


    public static int card_instruction_multi_pages = 2132017152;
}
