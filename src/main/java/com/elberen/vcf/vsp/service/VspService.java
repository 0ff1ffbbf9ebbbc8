package com.elberen.vcf.vsp.service;

import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.model.ComponentResponse;
import com.elberen.vcf.vsp.api.client.model.ComponentVolumeGroupsResponse;
import com.elberen.vcf.vsp.api.client.model.ComponentsResponse;
import com.elberen.vcf.vsp.api.client.model.ConfigurationRequest;
import com.elberen.vcf.vsp.api.client.model.ListBackups200Response;
import com.elberen.vcf.vsp.api.client.model.ListComponentBackups200Response;
import com.elberen.vcf.vsp.api.client.model.NodesResponse;
import com.elberen.vcf.vsp.api.client.model.Task;
import com.elberen.vcf.vsp.client.VspClient;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Service for performing VSP operations.
 */
@Slf4j
public class VspService {

    private static final String SFTP_DESTINATION_ERROR = "SFTP destination is not configured";
    private final VspClient client;

    public VspService(VspClient vspClient) {
        this.client = vspClient;
    }

    /**
     * Get configuration for a component.
     *
     * @param componentId component identifier
     * @return ComponentResponse containing component details
     */
    public ComponentResponse getComponent(UUID componentId) {
        try {
            return client.inventoryApi().getComponentConfiguration(componentId);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * List components in the environment.
     *
     * @param type component type to filter by
     * @return ComponentsResponse containing list of components
     */
    public ComponentsResponse listComponents(String type) {
        try {
            return client.inventoryApi().listComponents(type);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * List volume groups for a component.
     *
     * @param componentId component identifier
     * @return ComponentVolumeGroupsResponse containing volume groups for the component
     */
    public ComponentVolumeGroupsResponse listComponentVolumes(UUID componentId) {
        try {
            return client.inventoryApi().listComponentVolumeGroups(componentId);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Update component configuration.
     *
     * @param componentId          component identifier
     * @param configurationRequest configuration content to apply
     *
     * @return Task object containing task details
     */
    public Task updateComponentConfig(UUID componentId, ConfigurationRequest configurationRequest) {
        try {
            return client.configurationApi().applyComponentConfiguration(componentId, configurationRequest);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get backups for the environment.
     *
     * @param periodStart start of the period
     * @param periodEnd   end of the period
     * @return ListBackups200Response containing a list of backups
     */
    public ListBackups200Response getBackups(OffsetDateTime periodStart, OffsetDateTime periodEnd) {
        try {
            return client.backupAndRestoreApi().listBackups(periodStart, periodEnd);
        } catch (ApiException e) {
            if (e.getCode() == 406 && SFTP_DESTINATION_ERROR.equalsIgnoreCase(e.getResponseBody())) {
                log.error(SFTP_DESTINATION_ERROR);
                throw new RuntimeException(e);
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Get backups for a component.
     *
     * @param componentId   the component identifier
     * @param periodStart   start of the period
     * @param periodEnd     end of the period
     * @return ListComponentBackups200Response containing a list of backups
     */
    public ListComponentBackups200Response getComponentBackups(UUID componentId, OffsetDateTime periodStart,
            OffsetDateTime periodEnd) {
        try {
            return client.backupAndRestoreApi().listComponentBackups(componentId, periodStart,
                    periodEnd);
        } catch (ApiException e) {
            if (e.getCode() == 406 && SFTP_DESTINATION_ERROR.equalsIgnoreCase(e.getResponseBody())) {
                log.error(SFTP_DESTINATION_ERROR);
                throw new RuntimeException(e);
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * List nodes in the environment.
     *
     * @return NodesResponse containing list of nodes
     */
    public NodesResponse getNodes() {
        try {
            return client.inventoryApi().listNodes();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }
}
