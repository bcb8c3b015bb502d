// Stand-in for the host framework: an entry of a procedure.
package uncertain.proc;

public abstract class AbstractEntry {

	public abstract void run(ProcedureRunner runner) throws Exception;
}
