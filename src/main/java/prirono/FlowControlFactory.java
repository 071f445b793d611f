/*
 * Picks the session factory named by the "flowcontrol" option. "tcp" and "org" select fixed
 * factories; any other value, or none, gives an ExchangeFactory.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.ContextException;
import prirono.util.ListValueParser;
import prirono.util.RangedIntParser;

public final class FlowControlFactory {

    public static ConnectionFactory4 create(HashMap options) {
        final String controlType = (String) options.get("flowcontrol");
        Object[] extraSettings = null;

        // Get flowcontrol parameters.
        String parameters = (String) options.get("flowcontrolpars");
        if (parameters != null) {
            try {
                // "flowcontrolpars" is a ';'-separated list of ranged ints. If parsing fails,
                // extraSettings stays null, and only the ExchangeFactory receives it.
                extraSettings = (Object[]) new ListValueParser(new RangedIntParser(), ';').parse(parameters);
            } catch (ContextException e) {
                // Ignored; the defaults are used.
            }
        }

        if ("tcp".equals(controlType)) {
            return new TcpFlowFactory();
        } else if ("org".equals(controlType)) {
            return new DefaultSessionFactory();
        } else if (controlType != null && !"new".equals(controlType)) {
            Log.log("Unknown flowcontrol type " + controlType + "; uses new instead", 138, "FlowCtrlFa");
        }
        return new ExchangeFactory(extraSettings);
    }
}
