package at.ixdavan.bauinf.gui.touch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A NumberRequest input; think of something like "Press key 0 ... 9"
 * 
 */
public class NumberRequest implements InputRequest {

  /** Kept fixed, so the requests sent to the remote button pad keep their serialized form. */
  private static final long serialVersionUID = -6681269253057903735L;

  /**
   * Input mode is stored and returned as given; its meaning is decided by callers.
   */
  private final int inputMode;

  private final List<Integer> selection;

  /**
   * Keeps the given list itself, so later changes to that list change what inputOk accepts.
   */
  public NumberRequest(List<Integer> selection, int inputMode) {
    this.selection = selection;
    this.inputMode = inputMode;
  }

  public NumberRequest(int first, int last, int inputMode) {
    // Only checked with assertions enabled; otherwise first > last gives an empty selection.
    assert first <= last;
    this.inputMode = inputMode;
    this.selection = new ArrayList<Integer>();
    for (int i = first; i <= last; ++i) {
      selection.add(Integer.valueOf(i));
    }
  }

  public boolean inputOk(int input) {
    // The int is boxed, and Integer equality compares values.
    return selection.contains(input);
  }

  /**
   * Returns the internal list; changes to it change this request.
   */
  public List<Integer> getSelection() {
    return selection;
  }

  @Override
  public String toString() {
    String start = "NumberRequest [";
    StringBuilder buf = new StringBuilder(start);
    for (Integer i : selection) {
      buf.append(i);
      buf.append(", ");
    }
    if (buf.length() > start.length()) {
      // more than just start
      buf.replace(buf.length() - 2, buf.length(), "]");
    } else {
      buf.append("]");
    }
    return buf.toString();
  }

  @Override
  public int hashCode() {
    // consistent with equals: input mode and the distinct numbers, regardless of order
    return 31 * inputMode + new HashSet<Integer>(selection).hashCode();
  }

  @Override
  public int getInputMode() {
    return inputMode;
  }

  @Override
  public boolean equals(Object o) {
    // same input mode and same set of numbers, regardless of order
    boolean result;
    if (o instanceof NumberRequest) {
      NumberRequest req = (NumberRequest) o;
      // Equal sizes plus mutual containment makes [1, 1, 2] equal to [1, 2, 2].
      result = inputMode == req.inputMode
          && selection.size() == req.selection.size() && selection.containsAll(req.selection)
          && req.selection.containsAll(selection);
    } else {
      result = false;
    }
    return result;
  }
}
