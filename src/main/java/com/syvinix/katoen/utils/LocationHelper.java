package com.syvinix.katoen.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Process-wide singleton around GoogleApiClient. It forwards location fixes and connection state
 * to one static listener.
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final int LOCATION_REQUEST_INTERVAL = 5000;

    private static LocationHelper myLocationHelper;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private static LocationHelperListener listener;
    private Location mLastLocation;

    /**
     * Synchronized so concurrent first calls build only one instance. Only the first context's
     * application context is kept; the context given on later calls is ignored.
     */
    public static synchronized LocationHelper getInstance(Context context) {
        if(myLocationHelper == null) {
            myLocationHelper = new LocationHelper(context);
        }
        return myLocationHelper;
    }

    private LocationHelper(Context context) {
        // Creamos la instancia de GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Configuraremos una solicitud
        mLocationRequest = LocationRequest.create();
        // Both intervals are 5000 ms, so updates are requested every 5 s and accepted no faster.
        mLocationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_REQUEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Creamos la localización actual
        mLastLocation = new Location("");
    }

    /**
     * The context must implement LocationHelperListener or the cast throws ClassCastException.
     * There is only one static listener, so each call replaces the previous one.
     */
    public static void setListener(Context context){
        listener = (LocationHelperListener)context;
    }

    public static void setListener(LocationHelperListener listener){
        LocationHelper.listener = listener;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Actualizamos nuestra localización
     */
    @Override
    public void onLocationChanged(Location location) {
        this.setLocation(location);
    }

    /**
     * Called after calling mGoogleApiClient.connect();
     * location will not be immediately available.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Actualizamos nuestra localización
        try {
            // Solicitamos actualizaciones periódicas
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Obtenemos la localización previa
            Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // The last known location may be null here. setLocation drops null, so the previous
            // value is kept.
            setLocation(lastLoc);
            if(listener!=null){
                listener.onLocationConnectionCallback(true);
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing. The listener is then told the connection
            // failed.
            e.printStackTrace();
            if(listener!=null){
                listener.onLocationConnectionCallback(false);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // La conexión ha sido detenida
        if(listener!=null){
            listener.onLocationConnectionCallback(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Error mientras se conectaba al servicio
        if(listener!=null){
            listener.onLocationConnectionCallback(false);
        }
    }

    /**
     * Actualiza la localización
     *
     * @param loc   Localización/Posición actual
     */
    private void setLocation(Location loc) {
        // Null fixes are ignored, so the listener never receives null and the stored location is
        // never cleared.
        if (loc != null){
            mLastLocation = loc;
            if(listener!=null){
                listener.onLocationUpdate(loc);
            }
        }
    }

    /**
     * Never null: it starts as a placeholder Location with no real fix until the first update
     * arrives.
     */
    public Location getLastLocation(){
        return mLastLocation;
    }

}
