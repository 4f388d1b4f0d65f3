/* Stand-in for the Bmob SDK and cloud service: one result of BmobBatch.doBatch (local replacement, see README). */
package cn.bmob.v3.datatype;

/** One entry per object handled by a batch; it carries nothing the app reads. */
public class BatchResult {
}
