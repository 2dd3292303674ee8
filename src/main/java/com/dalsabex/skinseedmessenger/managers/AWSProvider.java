package com.dalsabex.skinseedmessenger.managers;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

/**
 * Developer-authenticated Cognito identity: the identity id and OpenID token come from the
 * uploader host (NetworkManager.RequestUploader), not from Cognito, and are handed to
 * CognitoCachingCredentialsProvider for the STS web-identity call.
 */
public class AWSProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private static final String ACCOUNT_ID = "AWS_ACCOUNT_ID";
    private static final String IDENTITY_POOL_ID = "us-east-1:IDENTITY_POOL_ID";
    private static final String PROVIDER_NAME = "login.skinseedmessenger";

    private static AWSProvider ourInstance;

    public static synchronized AWSProvider getInstance() {
        if (ourInstance == null) {
            ourInstance = new AWSProvider();
        }
        return ourInstance;
    }

    private AWSProvider() {
        super(ACCOUNT_ID, IDENTITY_POOL_ID, Regions.US_EAST_1);
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    public void SetToken(String token) {
        setToken(token);
    }

    public void SetIdentityID(String identityId) {
        identityChanged(identityId);
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getIdentityId() {
        return identityId;
    }

    // The uploader hands tokens to logged-in users only: STS assumes the authenticated role.
    @Override
    public boolean isAuthenticated() {
        return token != null;
    }

    @Override
    public String refresh() {
        return token;
    }
}
