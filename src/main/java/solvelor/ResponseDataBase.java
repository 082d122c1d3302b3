package solvelor;

import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p>The base of responses: numeric data with its units, sampling rates and dimension labels.</p>
 */
public abstract class ResponseDataBase extends EntityBase {
    private User owner;
    private double[] samplingRates;
    private String[] samplingRateUnits;
    private String units;
    private NumericData data;

    /** Comma-separated labels of the data's dimensions. */
    private String dimensionLabels;

    /**
     * Creates a response placed near scope.
     */
    ResponseDataBase(ooObj scope, User owner, double[] samplingRates, String[] samplingRateUnits,
                     String units, NumericData data) {
        scope.cluster(this);
        this.owner = owner;
        this.samplingRates = samplingRates;
        this.samplingRateUnits = samplingRateUnits;
        this.units = units;
        this.data = data;
    }

    public String getUnits() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                ResponseDataBase.this.fetch();
                return ResponseDataBase.this.units;
            }});
    }

    public long[] getShape() {
        return transactionWrapped(new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                ResponseDataBase.this.fetch();
                return ResponseDataBase.this.data.getShape();
            }});
    }

    /**
     * @param labels the dimension labels, separated by commas
     */
    void setDimensionLabels(final String labels) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                ResponseDataBase.this.markModified();
                ResponseDataBase.this.dimensionLabels = labels;
            }});
    }

    /**
     * @return the dimension labels, or null when unset
     */
    public String[] getDimensionLabels() {
        return transactionWrapped(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                ResponseDataBase.this.fetch();
                String labels = ResponseDataBase.this.dimensionLabels;
                return labels == null ? null : labels.split(",");
            }});
    }

    /**
     * Puts the key and value in the map at the end of the relationship, forming it with a new map if needed.
     * Must be in a transaction.
     */
    void writeProperty(String key, Object value, ToOneRelationship mapRelationship) {
        if (!mapRelationship.exists()) {
            ooMap map = new ooMap();
            this.cluster(map);
            mapRelationship.form(map);
        }
        ((ooMap) mapRelationship.get()).put(key, value);
    }

    /**
     * Removes the key from the map at the end of the relationship. Must be in a transaction.
     */
    void removePropertyFromMapRelationship(String key, ToOneRelationship mapRelationship) {
        if (mapRelationship.exists()) {
            ((ooMap) mapRelationship.get()).remove(key);
        }
    }

    Map<String, Object> mapFromooMap(ooMap map) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    abstract boolean requiresExternalDevice();

    @Override
    public SerializedObject tohdf5() {
        final SerializedObject s = super.tohdf5();
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                ResponseDataBase.this.fetch();
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("units", units);
                fields.put("samplingRates", samplingRates);
                fields.put("samplingRateUnits", samplingRateUnits);
                fields.put("dimensionLabels", dimensionLabels);
                fields.put("shape", data.getShape());
                fields.put("data", data.getData());
                s.addToObjectDataset(fields);
            }});
        return s;
    }
}
