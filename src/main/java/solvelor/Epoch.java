package solvelor;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p>An epoch: the entity that derived responses are inserted on.</p>
 */
public class Epoch extends EntityBase {

    public Epoch() {
        super();
    }

    /**
     * Inserts a derived response on this epoch.
     *
     * @param derivationParameters may be null
     * @param dimensionLabels comma-separated labels of the data's dimensions; may be null
     */
    public DerivedResponse insertDerivedResponse(final String name, final NumericData data, final String units,
                                                 final Map<String, Object> derivationParameters,
                                                 final String dimensionLabels) {
        return transactionWrapped(new Callable<DerivedResponse>() {
            @Override
            public DerivedResponse call() throws Exception {
                DataContext ctx = DataContext.currentContextForThread();
                ctx.upgradeToReadWrite();
                return DerivedResponse.insertDerivedResponse(Epoch.this, units, data, name,
                        derivationParameters, ctx, dimensionLabels);
            }});
    }

    @Override
    public String getSerializedLocation() {
        return "/Epoch_" + getUuid();
    }
}
