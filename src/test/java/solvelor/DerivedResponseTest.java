/*
 * Tests inserting a derived response on an epoch: the values it reads back and serializes,
 * validation of its name and dimension labels, and reading after deletion. Each test gets a new
 * epoch and the same 2-by-3 data of six values.
 */
package solvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.objy.db.ObjyRuntimeException;

public class DerivedResponseTest extends LocalDatabaseTest {
    private final Epoch epoch = new Epoch();
    private final NumericData data = new NumericData(new double[] {1, 2, 3, 4, 5, 6}, new long[] {2, 3});

    @Test
    public void insertsADerivedResponseOnAnEpoch() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("threshold", 0.5);
        parameters.put("method", "crop");

        // The labels time,trial split at the comma into two, one per dimension of the shape {2,
        // 3}, so validation finds nothing.
        DerivedResponse response = epoch.insertDerivedResponse("cropped", data, "mV", parameters, "time,trial");
        response.setDescription("Cropped out the second light pulse");

        assertEquals("cropped", response.getName());
        assertSame(epoch, response.getEpoch());
        assertEquals(parameters, response.getDerivationParameters());
        assertArrayEquals(new String[] {"time", "trial"}, response.getDimensionLabels());
        assertTrue(response.validate().isEmpty());
        assertEquals("/Epoch_" + epoch.getUuid() + "/DerivedResponse_" + response.getUuid(),
                response.getSerializedLocation());

        SerializedObject hdf5 = response.tohdf5();
        assertEquals("cropped", hdf5.getObjectDataset().get("name"));
        assertEquals("Cropped out the second light pulse", hdf5.getObjectDataset().get("description"));
        assertEquals("mV", hdf5.getObjectDataset().get("units"));
        // Derivation parameters land among the attributes, while name, description and units land
        // in the object dataset.
        assertEquals(parameters, hdf5.getAttributes().get("derivation_parameters"));
    }

    @Test
    public void flagsAnEmptyNameAndMismatchedDimensionLabels() {
        // An empty name and a single label for two-dimensional data give exactly two entries; the
        // label message ends with 2, the number of data dimensions.
        ValidationResult result = epoch.insertDerivedResponse("", data, "mV", null, "time").validate();

        assertEquals(2, result.size());
        assertTrue(result.containsKey("Name"));
        assertEquals("Size of dimensionLabels does not match the dimensions of the data: 2",
                result.getMessage("dimensionLabels"));
    }

    @Test
    public void cannotBeReadOnceDeleted() {
        DerivedResponse response = epoch.insertDerivedResponse("cropped", data, "mV", null, null);
        response.delete();
        // getName on a deleted response throws the database's own ObjyRuntimeException, not a
        // SolvelorException.
        assertThrows(ObjyRuntimeException.class, response::getName);
    }
}
