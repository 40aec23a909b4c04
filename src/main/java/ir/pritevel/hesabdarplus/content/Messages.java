/*
 * Serializable holder for a list of Message objects, so the whole list serializes as one value.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

public class Messages implements Serializable {

  private static final long serialVersionUID = 1819813152187013671L;

  public ArrayList<Message> messages = new ArrayList<Message>();
}
