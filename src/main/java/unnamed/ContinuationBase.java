/*
 * Base for continuation steps that hold the Resumable passed in as their completion.
 */
package unnamed;

public abstract class ContinuationBase {
    public final Resumable completion;

    public ContinuationBase(Resumable completion) {
        this.completion = completion;
    }
}
