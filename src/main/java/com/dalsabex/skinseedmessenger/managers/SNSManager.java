/*
 * Registers the device's ADM registration id with SNS as a platform endpoint and removes it again
 * on reset. setPendingRegistrationId stores a new id; updateEndpoint then runs registerEndpoint on
 * a background thread. That method creates an endpoint when no ARN is known, or updates its token
 * when the id changed, recreating it if SNS no longer has it. On success the ARN and the
 * registered id are saved and the pending id cleared. Every call builds a fresh SNS client from
 * NetworkManager's Cognito credentials and does nothing without them.
 */
package com.dalsabex.skinseedmessenger.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsabex.skinseedmessenger.Application;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;

import utils.Logger;

/**
 * Amazon devices: registers the ADM registration id as an SNS platform endpoint with the Cognito
 * credentials of NetworkManager. The endpoint ARN and the ids live in NetworkManager's preferences.
 */
public class SNSManager {
    private static final String PREF_NETWORK = "NETWORK_PREF";
    private static final String PREF_ENDPOINT_ARN = "PREF_ENDPOINT_ARN";
    /**
     * The pending id is removed only after a successful registration, so a failed or skipped
     * attempt is retried by the next updateEndpoint.
     */
    private static final String PREF_PENDING_REGISTRATION_ID = "PREF_REGISTRATION_ID_PENDING";
    private static final String PREF_REGISTRATION_ID = "PREF_REGISTRATION_ID";

    private static final String PLATFORM_APPLICATION_ARN = "arn:aws:sns:us-east-1:AWS_ACCOUNT_ID:app/ADM/SkinseedMessenger";

    private static SNSManager ourInstance;

    // Kept in memory too: NetworkManager.reset() empties the preferences before it calls resetSns().
    private String mEndpointArn;

    /**
     * Synchronized so concurrent first calls create one instance.
     */
    public static synchronized SNSManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new SNSManager();
        }
        return ourInstance;
    }

    private SNSManager() {
        // Reads the stored ARN once, which needs Application.getAppContext to be set, so the first
        // getInstance must come after Application.onCreate.
        mEndpointArn = getPreferences().getString(PREF_ENDPOINT_ARN, null);
    }

    private SharedPreferences getPreferences() {
        return Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when NetworkManager has no credentials provider; callers treat that as "do
     * nothing".
     */
    private AmazonSNSClient getClient() {
        CognitoCachingCredentialsProvider credentials = NetworkManager.getInstance().getCredentialsProvider();
        if (credentials == null) {
            return null;
        }
        AmazonSNSClient client = new AmazonSNSClient(credentials);
        client.setRegion(Region.getRegion(Regions.US_EAST_1));
        return client;
    }

    public void setPendingRegistrationId(String admId) {
        // commit writes synchronously, so the id is stored before this method returns.
        getPreferences().edit().putString(PREF_PENDING_REGISTRATION_ID, admId).commit();
    }

    public void updateEndpoint() {
        new Thread() {
            @Override
            public void run() {
                registerEndpoint();
            }
        }.start();
    }

    /**
     * Synchronized so two updateEndpoint threads cannot both create an endpoint for the same
     * pending id.
     */
    private synchronized void registerEndpoint() {
        SharedPreferences sp = getPreferences();
        String pending = sp.getString(PREF_PENDING_REGISTRATION_ID, null);
        AmazonSNSClient client = getClient();
        // With no credentials the pending id stays stored and is used by a later call.
        if (pending == null || client == null) {
            return;
        }

        try {
            if (mEndpointArn == null) {
                mEndpointArn = createEndpoint(client, pending);
            } else if (!pending.equals(sp.getString(PREF_REGISTRATION_ID, null))) {
                Map<String, String> attributes = new HashMap<>();
                attributes.put("Token", pending);
                attributes.put("Enabled", "true");
                try {
                    client.setEndpointAttributes(new SetEndpointAttributesRequest()
                            .withEndpointArn(mEndpointArn).withAttributes(attributes));
                } catch (NotFoundException e) {
                    mEndpointArn = createEndpoint(client, pending);
                }
            }

            // Reached only when no AmazonClientException was thrown; a failure skips it and leaves
            // the pending id for a retry.
            sp.edit().putString(PREF_ENDPOINT_ARN, mEndpointArn)
                    .putString(PREF_REGISTRATION_ID, pending)
                    .remove(PREF_PENDING_REGISTRATION_ID).commit();
            Logger.W(Logger.getTag(), "SNS endpoint " + mEndpointArn);
        } catch (AmazonClientException e) {
            e.printStackTrace();
        }
    }

    private String createEndpoint(AmazonSNSClient client, String registrationId) {
        // The user id is attached as custom user data only when an endpoint is created; token
        // updates leave it unchanged.
        return client.createPlatformEndpoint(new CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(PLATFORM_APPLICATION_ARN)
                .withToken(registrationId)
                .withCustomUserData(NetworkManager.getInstance().getUserId()))
                .getEndpointArn();
    }

    public void resetSns() {
        // Prefers the in-memory ARN and falls back to the stored one.
        final String endpointArn = mEndpointArn != null ? mEndpointArn : getPreferences().getString(PREF_ENDPOINT_ARN, null);
        mEndpointArn = null;
        // Local state is cleared first, so the device forgets the endpoint even when there is no
        // client or the remote delete fails.
        getPreferences().edit().remove(PREF_ENDPOINT_ARN)
                .remove(PREF_REGISTRATION_ID)
                .remove(PREF_PENDING_REGISTRATION_ID).commit();

        // The client is built on the calling thread; only the delete request runs on the new
        // thread.
        final AmazonSNSClient client = getClient();
        if (endpointArn == null || client == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    client.deleteEndpoint(new DeleteEndpointRequest().withEndpointArn(endpointArn));
                } catch (AmazonClientException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
