/*
 * Serializable message record with up to three content strings, an id, a type code and a linked
 * Check.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;

public class Message implements Serializable {

  private static final long serialVersionUID = 6916860416452810615L;
  public static final int TYPE_CHECK_REMINDER = 0;

  public String[] content = new String[3];
  public long id = 0;
  public int type = TYPE_CHECK_REMINDER;
  public Check check;
}
