// Stand-in for the host framework: plays the host's part for one RestfulInvoker call.
package example;

import aurora.service.rest.RestfulInvoker;
import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;
import uncertain.proc.ProcedureRunner;

public class RestfulInvokerExample {

	/** Arguments: URL METHOD CONTENT_TYPE [BODY] */
	public static void main(String[] args) throws Exception {
		RestfulInvoker invoker = new RestfulInvoker(new IObjectRegistry() {
		});
		invoker.setUrl(args[0]);
		invoker.setRequestMethod(args[1]);
		invoker.setContentType(args[2]);
		invoker.setReturnPath("/result");
		CompositeMap context = new CompositeMap("context");
		if (args.length > 3) {
			CompositeMap body = new CompositeMap("body");
			body.setText(args[3]);
			context.putObject("/parameter/body", body, true);
			invoker.setValuePath("/parameter/body");
		}
		invoker.run(new ProcedureRunner(context));
		CompositeMap result = (CompositeMap) context.getObject("/result");
		System.out.println(result.getName());
		System.out.println(invoker.map2Json(result));
		if (result.getText() != null)
			System.out.println(result.getText());
	}
}
