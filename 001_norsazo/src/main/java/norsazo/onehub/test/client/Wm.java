/*
 * Holds one shared client Context to the server given by the wm.host, wm.port, wm.user and wm.pass
 * system properties and invokes named services through it. The Map overload converts input and
 * output with MapUtil around the IData overload.
 */
package norsazo.onehub.test.client;

import norsazo.onehub.test.util.collections.MapUtil;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Map;

public class Wm {

	private static Context context = null;

	/**
	 * Synchronized so concurrent callers share one connection. A null or disconnected context is
	 * replaced by a fresh one that is connected before it is returned.
	 */
	public static synchronized Context context() throws ServiceException {
		if (context != null && context.isConnected()) {
			return context;
		}
		System.out.println("connecting...");
		context = new Context();
		context.setAuthentication(System.getProperty("wm.user"),
				System.getProperty("wm.pass"));
		context.connect(System.getProperty("wm.host") + ":"
				+ System.getProperty("wm.port"));
		System.out.println("Connected: " + context.isConnected());
		return context;
	}

	public static Map invoke(String service, Map input) throws ServiceException {
		return MapUtil.idataToMap(invoke(service, MapUtil.mapToIData(input)));
	}

	public static IData invoke(String service, IData input)
			throws ServiceException {
		return context().invoke(NSName.create(service), input);
	}
}
