// Stand-in for the host framework: runs procedure entries against a context.
package uncertain.proc;

import uncertain.composite.CompositeMap;

public class ProcedureRunner {

	CompositeMap context;

	public ProcedureRunner(CompositeMap context) {
		this.context = context;
	}

	public CompositeMap getContext() {
		return context;
	}
}
