/*
 * Complaint record stored as an ActiveAndroid row and built from a server object. The constructor
 * reads every field with opt* calls, so a missing key gives 0, "", false or an empty list, and
 * only "id" is required. The fields without @Column (the media URIs, the state list and the
 * resolved category, terminal and state objects) are not persisted. A row loaded from the table
 * therefore has them at their defaults until they are set again. Getters and setters let forms
 * fill in a new complaint field by field.
 */
package com.syvinix.katoen.models;

import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complaint as the server answers it, with its state history (newest first) and the media of
 * each history entry. Category, terminal and current state are filled in by DatabaseHelper.
 */
@Table(name = "Incidencia")
public class Incidencia extends Model {

    /**
     * Server id, the only key the JSON constructor requires.
     */
    @Column(name = "idIncidencia")
    private int idIncidencia;
    /**
     * Has no initializer, unlike the other strings, so it is null after the no-arg constructor;
     * the JSON constructor makes it "" when absent.
     */
    @Column(name = "description")
    private String description;
    @Column(name = "urgent")
    private boolean urgent;
    @Column(name = "idTerminal")
    private int idTerminal;
    @Column(name = "idZone")
    private int idZone;
    @Column(name = "idCategory")
    private int idCategory;
    @Column(name = "idDeliveryPoint")
    private int idDeliveryPoint;
    @Column(name = "idBusinessEntity")
    private int idBusinessEntity;
    @Column(name = "idBusinessUnit")
    private int idBusinessUnit;
    @Column(name = "userDetected")
    private String userDetected = "";
    @Column(name = "userCreator")
    private String userCreator = "";
    @Column(name = "model")
    private String model = "";
    @Column(name = "type")
    private String type = "";
    @Column(name = "marca")
    private String marca = "";
    @Column(name = "proveedor")
    private String proveedor = "";
    /**
     * Quantity and price are 0 when the server leaves them out.
     */
    @Column(name = "quantity")
    private int quantity;
    @Column(name = "price")
    private double price;
    /**
     * Derived from numeric flags: any non-zero value is true. Neither this field nor userCreator
     * has a setter, so both only come from server JSON.
     */
    @Column(name = "createdByMySelf")
    private boolean createdByMySelf;
    @Column(name = "assignedToMySelf")
    private boolean assignedToMySelf;
    /**
     * The raw actual_state number. It is persisted, unlike the currentState object below, and has
     * no setter.
     */
    @Column(name = "actualState")
    private int actualState;
    @Column(name = "date")
    private Date date;

    private boolean alreadyFixIt;
    /**
     * Both lists start empty, and their setters keep the given list itself rather than a copy.
     */
    private List<Uri> mediaUris = new ArrayList<>();
    private List<StateHistory> listStates = new ArrayList<>();
    private IncidenciaCategory category;
    private IncidenciaTerminal terminal;
    private State currentState;

    public Incidencia() {
        super();
    }

    public Incidencia(JSONObject json) throws JSONException {
        super();
        idIncidencia = json.getInt("id");
        description = json.optString("description");
        urgent = json.optInt("urgent") != 0;
        // A missing reference id reads as 0, which cannot be told apart from a real id of 0.
        idTerminal = json.optInt("terminal_id");
        idZone = json.optInt("zone_id");
        idCategory = json.optInt("category_id");
        idDeliveryPoint = json.optInt("delivery_point_id");
        idBusinessEntity = json.optInt("business_entity_id");
        idBusinessUnit = json.optInt("business_unit_id");
        userDetected = json.optString("user_detected");
        userCreator = json.optString("user_creator");
        model = json.optString("model");
        type = json.optString("type");
        marca = json.optString("brand");
        proveedor = json.optString("provider");
        quantity = json.optInt("quantity");
        // The 0 fallback applies when price is missing or not numeric.
        price = json.optDouble("price", 0);
        createdByMySelf = json.optInt("created_by_me") != 0;
        assignedToMySelf = json.optInt("assigned_to_me") != 0;
        actualState = json.optInt("actual_state");
        date = DateFormatHelper.getDateFromString(DateFormatHelper.FORMATO_FROM_SERVER, json.optString("created_at"));
        // The loop condition checks for null, so a missing "states_history" leaves listStates
        // empty. A non-object element makes getJSONObject throw, which aborts the whole
        // constructor.
        JSONArray states = json.optJSONArray("states_history");
        for (int i = 0; states != null && i < states.length(); i++) {
            // Entries keep the order of the server array.
            listStates.add(new StateHistory(states.getJSONObject(i)));
        }
    }

    public int getIdIncidencia() { return idIncidencia; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean getUrgent() { return urgent; }
    public void setUrgent(boolean urgent) { this.urgent = urgent; }
    public int getIdTerminal() { return idTerminal; }
    public void setIdTerminal(int idTerminal) { this.idTerminal = idTerminal; }
    public int getIdZone() { return idZone; }
    public void setIdZone(int idZone) { this.idZone = idZone; }
    public int getIdCategory() { return idCategory; }
    public void setIdCategory(int idCategory) { this.idCategory = idCategory; }
    public int getIdDeliveryPoint() { return idDeliveryPoint; }
    public void setIdDeliveryPoint(int idDeliveryPoint) { this.idDeliveryPoint = idDeliveryPoint; }
    public int getIdBusinessEntity() { return idBusinessEntity; }
    public void setIdBusinessEntity(int idBusinessEntity) { this.idBusinessEntity = idBusinessEntity; }
    public int getIdBusinessUnit() { return idBusinessUnit; }
    public void setIdBusinessUnit(int idBusinessUnit) { this.idBusinessUnit = idBusinessUnit; }
    public String getUserDetected() { return userDetected; }
    public void setUserDetected(String userDetected) { this.userDetected = userDetected; }
    public String getUserCreator() { return userCreator; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMarca() { return marca; }
    public void setMarca(String marca) { this.marca = marca; }
    public String getProveedor() { return proveedor; }
    public void setProveedor(String proveedor) { this.proveedor = proveedor; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public boolean getCreatedByMySelf() { return createdByMySelf; }
    public boolean getAssignedToMySelf() { return assignedToMySelf; }
    public void setAssignedToMySelf(boolean assignedToMySelf) { this.assignedToMySelf = assignedToMySelf; }
    public int getActualState() { return actualState; }
    public Date getDate() { return date; }
    public boolean isAlreadyFixIt() { return alreadyFixIt; }
    public void setAlreadyFixIt(boolean alreadyFixIt) { this.alreadyFixIt = alreadyFixIt; }
    /**
     * Returns the live list, so adding to it changes this complaint directly.
     */
    public List<Uri> getMediaUris() { return mediaUris; }
    public void setMediaUris(List<Uri> mediaUris) { this.mediaUris = mediaUris; }
    public List<StateHistory> getListStates() { return listStates; }
    public void setListStates(List<StateHistory> listStates) { this.listStates = listStates; }
    public IncidenciaCategory getCategory() { return category; }
    public void setCategory(IncidenciaCategory category) { this.category = category; }
    public IncidenciaTerminal getTerminal() { return terminal; }
    public void setTerminal(IncidenciaTerminal terminal) { this.terminal = terminal; }
    public State getCurrentState() { return currentState; }
    public void setCurrentState(State currentState) { this.currentState = currentState; }
}
