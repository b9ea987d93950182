/*
 * Stand-in for the CBS, which can't be had here: serves the CBS URL of the MoGateway thread and
 * answers each RestRequest from what it carries. Built on the program's own RestStarter and
 * DefaultResourceConfig, whose LoggingFilter logs every request and answer under "CBS".
 */
package cbsstub;

import com.meldevel.cbs.module.cbsrest.domain.Attribute;
import com.meldevel.cbs.module.cbsrest.domain.CBCommand;
import com.meldevel.cbs.module.cbsrest.domain.RestRequest;
import com.meldevel.cbs.module.cbsrest.domain.RestResponse;
import com.meldevel.httpservice.server.RestResource;
import com.meldevel.httpservice.server.RestStarter;
import com.meldevel.httpservice.server.service.DefaultResourceConfig;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.glassfish.jersey.server.ResourceConfig;

public class CbsStub extends RestStarter {

    @Override
    protected ResourceConfig createResourceConfig() {
        return new DefaultResourceConfig(this).register(SubmitResource.class);
    }

    @Path("/")
    public static class SubmitResource implements RestResource {

        /**
         * Code 0 for a submit_mo with an isdn and a content; 1 for another command; 2 for a
         * submit_mo that lacks one of them.
         */
        @POST
        public RestResponse execute(RestRequest request) {
            if (!CBCommand.SUBMIT_MO.equals(request.getName())) {
                return new RestResponse(1, "Unknown command: " + request.getName());
            }
            String content = request.getParameters().stream().filter(a -> "content".equals(a.getName()))
                    .map(Attribute::getValue).findFirst().orElse(null);
            if (request.getIsdn() == null || request.getIsdn().isEmpty() || content == null || content.isEmpty()) {
                return new RestResponse(2, "A submit_mo needs an isdn and a content");
            }
            return new RestResponse(0, "Accepted");
        }
    }

    /**
     * Serves the base URL given as argument, http://127.0.0.1:8096/cbs/ by default, until the
     * process ends.
     */
    public static void main(String[] args) {
        CbsStub stub = new CbsStub();
        stub.setName("CBS");
        stub.setParameter("Url", args.length > 0 ? args[0] : "http://127.0.0.1:8096/cbs/");
        stub.setParameter("DelayTime", "5");
        stub.start();
    }
}
