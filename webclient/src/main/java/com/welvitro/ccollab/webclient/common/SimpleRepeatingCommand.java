package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.Scheduler;

import java.util.Iterator;

/**
 * {@link com.google.gwt.core.client.Scheduler.RepeatingCommand} implementation that extract a single
 * element from a collection of elements at each step, until the collection is consumed.
 *
 * @param <E> Element type.
 */
public abstract class SimpleRepeatingCommand<E> implements Scheduler.RepeatingCommand {

  /**
   * Iterator over the set of elements to consider on each repetition step.
   */
  protected final Iterator<? extends E> elements;

  /**
   * Constructs the command with an iterator as the set of elements it will consider on each
   * execution step.
   */
  public SimpleRepeatingCommand(Iterator<? extends E> iterator) {
    // The iterator is shared, so advancing it elsewhere skips those elements here.
    this.elements = iterator;
  }

  /**
   * Constructs the command with an iterable source, providing the set of elements it will consider
   * on each execution step.
   */
  public SimpleRepeatingCommand(Iterable<? extends E> iterable) {
    this.elements = iterable.iterator();
  }

  @Override
  public boolean execute() {
    // Handles one element per call. The scheduler calls again while true is returned. With no
    // elements, the first call only runs onComplete() and returns false.
    if (elements.hasNext()) {
      execute(elements.next());
    }
    return checkCompleted();
  }

  /**
   * Abstract method that is invoked at each execution step.
   *
   * @param element The element object found at the current iteration step.
   */
  protected abstract void execute(E element);

  /**
   * Checks to see if there are any more elements to consider, and considers the command completed
   * if not.
   *
   * @return true if the command hasn't completed executing.
   */
  protected boolean checkCompleted() {
    // The last element and onComplete() run in the same call. true means "repeat".
    boolean pending = elements.hasNext();
    if (!pending) {
      onComplete();
    }
    return pending;
  }

  /**
   * Called when the command has completed successfully.
   */
  protected void onComplete() {
    // noop - intended to be subclassed as needed
  }
}
