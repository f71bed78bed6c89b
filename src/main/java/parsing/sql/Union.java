/*
 * Union of two parsed queries; the inherited Select fields stay null, and the two operands are
 * held separately.
 */
package parsing.sql;

public class Union extends Select {

  Object left;
  Object right;

  public Union(Object left, Object right) {

    super(null, null, null);
    this.left = left;
    this.right = right;
  }

  /**
   * The operand is cast on read, so a non-Select operand throws ClassCastException here.
   */
  public Select getLeft() {
    return (Select) left;
  }
  public Select getRight() {
    return (Select) right;
  }

}
