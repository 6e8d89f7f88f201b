/*
 * Tests cfinvoke by writing CFML pages and components with PageRunner and running them.
 * PageRunner.page returns a page's output, while PageRunner.get returns an HTTP response with a
 * status and body. The component test compares the joined output of two invocations and checks the
 * error pages for an unknown component and for a call with no component. The web service test
 * starts embedded Jetty on a free port, with a CXF servlet and a JAX-WS endpoint sharing one Bus.
 * It passes the endpoint's WSDL address to cfinvoke, and the finally block stops the server and
 * bus whatever the outcome.
 */
package coldfusion.tagext.lang;

import coldfusion.PageRunner;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfinvoke: a component's method by name or instance, with cfinvokeargument, argumentCollection
 * and returnVariable; a missing component; and a SOAP web service published here with CXF.
 */
public class InvokeTagTest
{
    /**
     * serviceName sets the service name in the WSDL that CXF generates for this class.
     */
    @WebService(serviceName = "GreeterService")
    public static class Greeter
    {
        public String greet(@WebParam(name = "name") String name, @WebParam(name = "times") int times)
        {
            return ("Hello " + name + "! ").repeat(times).trim();
        }
    }

    @Test
    void invokesComponentMethods() throws Exception
    {
        // greeter.cfc goes into the invoking page's folder, so component='greeter' finds it by
        // bare name.
        PageRunner.write("invoke/greeter.cfc", "<cfcomponent><cffunction name='greet' access='public'><cfargument name='who'>"
                + "<cfargument name='punct' default='.'><cfreturn 'Hi ' & arguments.who & arguments.punct></cffunction></cfcomponent>");
        // The first call gives only who and falls back to punct's default, giving "Hi Ann.". The
        // second passes an instance and both arguments as a struct, giving "Hi Bo!".
        String out = PageRunner.page("invoke/invoke.cfm",
                "<cfinvoke component='greeter' method='greet' returnvariable='a'><cfinvokeargument name='who' value='Ann'></cfinvoke>"
                + "<cfset g = createObject('component', 'greeter')><cfset args = {who='Bo', punct='!'}>"
                + "<cfinvoke component='#g#' method='greet' argumentcollection='#args#' returnvariable='b'>"
                + "<cfoutput>#a# #b#</cfoutput>");
        assertEquals("Hi Ann. Hi Bo!", out.trim());

        PageRunner.write("invoke/missing.cfm", "<cfinvoke component='nosuchcomp' method='greet' returnvariable='x'>");
        var missing = PageRunner.get("/invoke/missing.cfm");
        assertEquals(500, missing.statusCode());
        // The body is lower-cased before the search, so the name's letter case in the error page
        // doesn't matter.
        assertTrue(missing.body().toLowerCase().contains("nosuchcomp"), missing.body());
        PageRunner.write("invoke/nofn.cfm", "<cfinvoke method='nofn' returnvariable='x'>");
        // Without a component, the method name is taken as a variable, and the error spells it in
        // upper case.
        assertTrue(PageRunner.get("/invoke/nofn.cfm").body().contains("Variable NOFN is undefined."));
    }

    @Test
    void invokesWebService() throws Exception
    {
        // Port 0 lets the connector pick a free port; the port it got is read back when the WSDL
        // address is built.
        Server server = new Server(0);
        // A new Bus, not the default one, is shared by the servlet and the factory, so the
        // endpoint created later is served by this servlet. The Bus is shut down in the finally
        // block.
        Bus bus = BusFactory.newInstance().createBus();
        CXFNonSpringServlet cxf = new CXFNonSpringServlet();
        cxf.setBus(bus);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // The servlet is mapped under /soap/, and the factory address "/greeter" is relative to
        // it, so the WSDL sits at /soap/greeter?wsdl.
        context.addServlet(new ServletHolder(cxf), "/soap/*");
        server.setHandler(context);
        server.start();
        try {
            JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
            factory.setBus(bus);
            factory.setServiceClass(Greeter.class);
            factory.setServiceBean(new Greeter());
            factory.setAddress("/greeter");
            // The server is already running, so create() publishes the endpoint straight into the
            // live servlet.
            factory.create();
            String wsdl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/soap/greeter?wsdl";
            // The arguments come in the reverse of the Java parameter order, so the test relies on
            // matching by name.
            String out = PageRunner.page("invoke/ws.cfm",
                    "<cfinvoke webservice='" + wsdl + "' method='greet' returnvariable='r'>"
                    + "<cfinvokeargument name='times' value='2'><cfinvokeargument name='name' value='Ann'></cfinvoke>"
                    + "<cfoutput>#r#</cfoutput>");
            assertEquals("Hello Ann! Hello Ann!", out.trim());
        } finally {
            server.stop();
            bus.shutdown(true);
        }
    }
}
