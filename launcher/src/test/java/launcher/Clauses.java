package launcher;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for the data-provider jobs: clauses run through XulDataService as the app runs them. */
final class Clauses {
	private Clauses() {
	}

	/** What a clause answered: a result (its data, possibly null) or an error (its code). */
	static final class Answer extends XulDataCallback {
		volatile boolean answered;
		volatile boolean failed;
		volatile int code;
		volatile XulDataNode data;

		@Override
		public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
			this.code = code;
			this.data = data;
			answered = true;
		}

		@Override
		public void onError(XulDataService.Clause clause, int code) {
			this.code = code;
			failed = true;
			answered = true;
		}

		/** The text of the first node at this path under the result, or null. */
		String value(String... path) {
			XulDataNode n = data == null ? null : data.getChildNode(path);
			return n == null ? null : n.getValue();
		}
	}

	/** Runs the clause and pumps the main looper until it answers (or 10 s pass). */
	static Answer exec(Host host, XulDataService.QueryClause clause) {
		Answer a = new Answer();
		clause.exec(a);
		host.waitFor(() -> a.answered, 10000);
		return a;
	}

	/** Pulls the next page of a paged clause's collection, as a list view does, and waits for it. */
	static Answer next(Host host, XulPullDataCollection collection) {
		Answer a = new Answer();
		collection.pullData(a);
		host.waitFor(() -> a.answered, 10000);
		return a;
	}

	/** The values of the children of a node, one per child, at a path below each child. */
	static List<String> each(XulDataNode list, String... path) {
		List<String> out = new ArrayList<>();
		for (XulDataNode n = list == null ? null : list.getFirstChild(); n != null; n = n.getNext()) {
			XulDataNode v = path.length == 0 ? n : n.getChildNode(path);
			out.add(v == null ? null : v.getValue());
		}
		return out;
	}

	/** Waits until the start has finished (the welcome page is gone and another page shows). */
	static void started(Host host) {
		host.waitFor(() -> host.findPage("page_welcome") == null && host.topPage() != null, 40000);
		host.pump(500);
	}
}
