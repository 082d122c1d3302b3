/*
 * Persistent derived response that hangs off an Epoch and keeps a name, description, type
 * identifier and an optional map of derivation parameters. The epoch and the parameter map are
 * reached through relationships whose descriptors are built by the static *_Relationship methods.
 * Getters call fetch() before reading a field and setters call markModified() before writing,
 * mostly inside transactionWrapped. insertDerivedResponse creates the object, forms the epoch link
 * and copies the labels and parameters. Validation, visiting and HDF5 serialization extend
 * ResponseDataBase by adding the epoch, name and parameters.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A DerivedResponse is the linear or non-linear transformation of responses or other objects.
 */
public class DerivedResponse extends ResponseDataBase {

    /** Object internal: Target of epoch relationship */
    private ToOneRelationship epoch;

    /**
     * Human-intelligible description of this DerivedResponse.
     * Example: "Cropped out the second light pulse".
     * Default:null.
     */
    private String description; 

    /**
     * Human-intelligible name of this DerivedResponse.
     * Example: "R5-S10 Cropped".
     * Default:null.
     */    
    private String name;

    /**
     * Link to an ooMap holding the derivation parameters; it does not exist until the first
     * parameter is written.
     */
    private ToOneRelationship derivationParameters;

    private String scmRev;
    private String scmURL;
    private String entryFunctionName;
    /**
     * Read by getUTI and written by setUTI.
     */
    private String uti;

    
    /**
     * Creates a DerivedResponse with the given name.
     */
    private DerivedResponse(ooObj scope, User owner, String units, NumericData data, String name) {
        // The epoch serves as the clustering scope passed to the base class, and the name is set
        // through the transaction-wrapped setter.
        super(scope, owner, null, null, units, data);
        this.setName(name);
    }
        
    /**
     * Creates a DerivedResponse linked to the given epoch.
     */
    static DerivedResponse insertDerivedResponse(Epoch epoch, String units, NumericData data, String name, 
            Map<String,Object> derivationParameters, DataContext ctx, String dimensionLabels) {
        
        // The owner is whoever is currently authenticated on the context.
        DerivedResponse result = new DerivedResponse(epoch, ctx.currentAuthenticatedUser(), units, data, name);
        // The epoch link is formed right after construction, so validate() and
        // getSerializedLocation() can find the epoch.
        result.getEpochRelationship().form(epoch);
        if (dimensionLabels != null) {
            result.setDimensionLabels(dimensionLabels);
        }
        // A null map leaves the parameter relationship unformed, and getDerivationParameters then
        // returns null.
        if (derivationParameters != null) {
            result.setDerivationParameters(derivationParameters);
        }
        return result;
    }

    /**
     * Build the derivation parameters map.
     * 
     * Adds each key-value of the given map.
     */
    private void setDerivationParameters(Map<String, Object> params) {
        // Each entry is written in its own wrapped call; an empty map writes nothing.
        for(Map.Entry<String, Object> entry: params.entrySet()) {
            addDerivationParameter(entry.getKey(), entry.getValue());
        }
    }
    
    private void addDerivationParameter(final String key, final Object value) {
        transactionWrapped(new Runnable() {

            @Override
            public void run() {
                // Stores one key and value in the map reached through the derivation-parameters
                // relationship.
                DerivedResponse.this.writeProperty(key, value, getDerivationParametersRelationship());
            }});
    }
    
    private void removeDerivationParameter(final String key) {
        writeTransactionWrapped(new Runnable() {

            @Override
            public void run() {
                DerivedResponse.this.removePropertyFromMapRelationship(key, getDerivationParametersRelationship());
            }});
    }
    
    /**
     * Gets a map of the DerivationParameters
     * @return The Derivation parameters, possibly including ovoid references
     */
    public Map<String,Object> getDerivationParameters() {
        return transactionWrapped(new Callable<Map<String,Object>>(){

            @Override
            public Map<String, Object> call() throws Exception {
                // Returns null when no parameter map is linked; otherwise the stored ooMap is
                // converted to a Map by mapFromooMap.
                if (!getDerivationParametersRelationship().exists()) {
                    return null;
                } else {
                    return mapFromooMap((ooMap) getDerivationParametersRelationship().get());
                }
            }});
    }


    private static ManyToOne epoch_Relationship() {
        // Declares the "epoch" field as the many-to-one side of Epoch's "derivedResponses"
        // relationship.
        return new ManyToOne("epoch",
                             Epoch.class.getName(),
                             "derivedResponses",
                             (byte) 1,
                             (byte) 2,
                             false,
                             false,
                             (byte) 0);
    }
    
    private static OneToOne derivationParameters_Relationship() {
        // One-to-one link to an ooMap with no inverse name on the map side.
        return new OneToOne("derivationParameters",
                            ooMap.class.getName(),
                            null,
                            (byte) 3,
                            (byte) 3,
                            false,
                            false,
                            (byte) 0);
    }
    
    private ToOneRelationship getEpochRelationship() {
        // fetch() loads the persistent fields before the relationship field is read.
        this.fetch();
        return epoch;
    }
    
    /**
     * Gets the human-intelligible description of the DerivedResponse.
     * @return the description, possibly null
     */
    public String getDescription()
    {
    	return transactionWrapped(new Callable<String>() {

            @Override
            public String call() throws Exception {
                DerivedResponse.this.fetch();
                return DerivedResponse.this.description;
            }});
    }
    /**
     * Sets the human-intelligible description of the DerivedResponse.
     * @param description May be null 
     */
    public void setDescription(final String description)
    {
    	transactionWrapped(new Runnable(){
            @Override
            public void run() {
                // Marks the object modified before changing the field.
                DerivedResponse.this.markModified();
                DerivedResponse.this.description = description;
            }});
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                DerivedResponse.this.fetch();
                return DerivedResponse.this.name;
            }});
    }
    
    /**
     * Sets the name 
     * @param newName May be null
     */
    void setName(final String newName) {
        transactionWrapped(new Runnable(){
            @Override
            public void run() {
                DerivedResponse.this.markModified();
                DerivedResponse.this.name = newName;
            }});
    }    
    
    /**
     * Returns the stored ooMap itself rather than a converted Map, for callers that need the
     * persistent object, such as accept().
     */
    ooMap getDerivationParametersooMap() {
        return transactionWrapped(new Callable<ooMap>(){

            @Override
            public ooMap call() throws Exception {
                if (!getDerivationParametersRelationship().exists()) {
                    return null;
                } else {
                    return (ooMap) getDerivationParametersRelationship().get();
                }
            }});
    }
    
    
    private ToOneRelationship getDerivationParametersRelationship() {
        this.fetch();
        return derivationParameters;
    }

    
	//--Epoch_ methods.
    public Epoch getEpoch() {
        return transactionWrapped(new Callable<Epoch>() {

            @Override
            public Epoch call() throws Exception {
                // Returns null when no epoch is linked rather than failing.
                if (!getEpochRelationship().exists()) {
                    return null;
                } else {
                    return (Epoch) getEpochRelationship().get();
                }
            }});
    }
    
    void addEpoch(final Epoch t) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                // Forms the epoch link; the only way to drop it is removeEpoch, which always
                // throws.
                getEpochRelationship().form(t);
            }});
    }
    void removeEpoch(Epoch t) {
        throw new SolvelorException("Removing Epochs from DerivedResponses is not allowed");
    }
    
    /**
     * Validates the DerivedResponse. A DerivedResponse a valid iff:
     * <ul>
     *  <li>Epoch is non-null and valid </li>
     *  <li>Name is non-null and non-empty </li>
     *  <li>The size of dimensionLabels matches the dimensions of the data, if dimensionLabels is non-null </li>
     * </ul>
     * @return an empty map iff valid
     */
    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>(){

            @Override
            public ValidationResult call() throws Exception {
                // Starts from the base class result and adds one entry per failed rule.
                ValidationResult m = DerivedResponse.super.validate();
                
                // A missing epoch is recorded under the key "Epoch" with a null value; an invalid
                // epoch is recorded with the epoch object itself.
                if (!getEpochRelationship().exists())
                    m.put(Epoch.class.getSimpleName(), null);
                else if (!getEpoch().isValid())
                    m.put(Epoch.class.getSimpleName(), getEpoch(), true);

                String [] dls = getDimensionLabels();
                // Null or empty labels are skipped; e.g. two labels on data of shape {10, 20, 3}
                // give 2 != 3 and record a mismatch naming the three dimensions.
                if (dls != null && dls.length > 0 && dls.length != getShape().length) {
                    m.put("dimensionLabels", getUnits(), "Size of dimensionLabels does not match the dimensions of the data: " + getShape().length);
                }

                // A null or empty name is recorded under "Name".
                if (getName() == null || getName().isEmpty())
                    m.put("Name", getName());
                
                return m;
            }});
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return super.toString() + "Name: " + getName();
    }

    @Override
    boolean requiresExternalDevice() {
        // Derived data never needs an external device.
        return false;
    }
    
    @Override
    public void delete() {
        // Deletes only this object's storage via deleteObject.
        this.deleteObject();
    }
    
    
    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        // fetch all data required by the visitor action
        super.accept(v, followAllLinks);
        // push all objects this object directly links to
        v.push(getDerivationParametersooMap());
        // Pushes the linked parameter map and the epoch after the base class's links; either may
        // be null when unset.
        v.push(getEpoch());
    }    

    /* (non-Javadoc)
     * @see solvelor.ResponseDataBase#getSerializedLocation()
     */
    @Override
    public String getSerializedLocation() {
        // Nests the location under the epoch's, e.g. epoch location "/E1" and UUID "abc" give
        // "/E1/DerivedResponse_abc"; a linked epoch is required.
        return getEpoch().getSerializedLocation() + "/DerivedResponse_" + getUuid();
    }    

    @Override
    public SerializedObject tohdf5() { 
        // Adds name and description to the base class's object dataset and stores the parameter
        // map as the "derivation_parameters" attribute.
        SerializedObject s = super.tohdf5();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", this.getName());
        data.put("description", this.getDescription());
        s.addToObjectDataset(data );
        s.addAttribute(this.getDerivationParameters(), "derivation_parameters");
        return s;
    }
    
    /**
     * Unlike setName and setDescription, this writes without a transaction wrapper.
     */
    protected void setUTI(String uti) {
        this.markModified();
        this.uti = uti;
    }
    
    public String getUTI() {
        return transactionWrapped(new Callable<String>() {

            @Override
            public String call() throws Exception {
                // Fetches before reading so the stored value is loaded.
                DerivedResponse.this.fetch();
                return DerivedResponse.this.uti;
            }});
    }
}
