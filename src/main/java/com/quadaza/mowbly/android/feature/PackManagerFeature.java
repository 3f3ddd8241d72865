/*
 * Lets pages list, refresh, install, update and revoke packs through the enterprise PackManager
 * under the feature name packmanager. The single-pack calls look a pack up by id and space in the
 * manager's pack collection and pass the result straight to the manager. revokePack runs
 * synchronously, and every other call is asynchronous.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.PackManager;

/**
 * Mowbly PackManager Feature for Enterprise
 */
public class PackManagerFeature extends BaseFeature {
    public static final String NAME = "packmanager";

    public PackManagerFeature() {
        super(NAME);
    }

    @Method(
            args = {},
            async = true
    )
    public Response getPacks() {
        Response response = new Response();
        // The result is every pack in the manager, taken from the values of its pack collection.
        response.setResult(EnterpriseMowbly.getPackManager().getPacks().values());
        return response;
    }

    @Method(
            args = {},
            async = true
    )
    public Response getUpdates() {
        // Starts the manager's no-argument update, and an empty response returns once that call
        // completes.
        EnterpriseMowbly.getPackManager().update();
        return new Response();
    }

    @Method(
            args = {
                    @Argument(name = "packId", type = long.class),
                    @Argument(name = "space", type = String.class)
            },
            async = true
    )
    public Response installPack(long packId, String space) {
        PackManager packService = EnterpriseMowbly.getPackManager();
        // A pack is found by its id together with its space, so both arguments are needed; the
        // pack that is found goes straight into install.
        packService.install(packService.getPacks().get(packId, space));
        return new Response();
    }

    @Method(
            args = {
                    @Argument(name = "packId", type = long.class),
                    @Argument(name = "space", type = String.class)
            },
            async = true
    )
    public Response updatePack(long packId, String space) {
        PackManager packService = EnterpriseMowbly.getPackManager();
        packService.update(packService.getPacks().get(packId, space));
        return new Response();
    }

    @Method(
            args = {
                    @Argument(name = "packId", type = long.class),
                    @Argument(name = "space", type = String.class)
            },
            async = false
    )
    public Response revokePack(long packId, String space) {
        PackManager packService = EnterpriseMowbly.getPackManager();
        packService.revoke(packService.getPacks().get(packId, space));
        return new Response();
    }
}
