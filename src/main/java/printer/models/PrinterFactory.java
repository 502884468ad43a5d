/*
 * Keeps a fixed table of driver models, each an id list plus a constructor reference, and
 * createPrinter scans it for the id a printer reported. The first model whose list holds the id
 * builds the driver from that id and the open BasePrinter channel, so the table order settles any
 * overlap. Nothing is cached: every call constructs a new driver.
 */
package printer.models;

import java.util.function.BiFunction;

import app.printer.net.BasePrinter;
import it.custom.printer.api.android.CustomPrinter;

/**
 * Picks the driver of a printer from the id it reports.
 */
public class PrinterFactory {

    /**
     * Pairs the ids a driver answers to with a constructor that takes the printer id and the
     * channel.
     */
    public static class Model {
        public final int[] ids;
        public final BiFunction<Integer, BasePrinter, CustomPrinter> create;

        public Model(int[] ids, BiFunction<Integer, BasePrinter, CustomPrinter> create) {
            this.ids = ids;
            this.create = create;
        }
    }

    /**
     * Order matters: createPrinter returns the first match, so when two entries list the same id,
     * the upper one wins. Each ids array is stored as passed, so changing one of them changes the
     * lookup.
     */
    public static final Model[] models = {
            new Model(DOnePrinter.modelIds, DOnePrinter::new),
            new Model(EcrTouchPrinter.modelIds, EcrTouchPrinter::new),
            new Model(FlexTtPrinter.modelIds, FlexTtPrinter::new),
            new Model(FusionPrinter.modelIds, FusionPrinter::new),
            new Model(GeniusPrinter.modelIds, GeniusPrinter::new),
            new Model(GlpFlexPrinter.modelIds, GlpFlexPrinter::new),
            new Model(K3LotteryPrinter.modelIds, K3LotteryPrinter::new),
            new Model(K3Printer.modelIds, K3Printer::new),
            new Model(K80Printer.modelIds, K80Printer::new),
            new Model(Km216hc200dpiPrinter.modelIds, Km216hc200dpiPrinter::new),
            new Model(Km216hc300dpiPrinter.modelIds, Km216hc300dpiPrinter::new),
            new Model(Kpm150hB202hPrinter.modelIds, Kpm150hB202hPrinter::new),
            new Model(Kpm180hTk180Printer.modelIds, Kpm180hTk180Printer::new),
            new Model(Kpm216H200Dpi.modelCode, Kpm216H200Dpi::new),
            new Model(Kpm216H300Dpi.modelCode, Kpm216H300Dpi::new),
            new Model(Kpm216HiiEth200Dpi.modelCode, Kpm216HiiEth200Dpi::new),
            new Model(Kpm216HiiEth300Dpi.modelCode, Kpm216HiiEth300Dpi::new),
            new Model(Kpm302Tk302Printer.modelIds, Kpm302Tk302Printer::new),
            new Model(Kpm862Printer.modelIds, Kpm862Printer::new),
            new Model(KubeIIIScanner.modelCode, KubeIIIScanner::new),
            new Model(KubePrinter.modelCode, KubePrinter::new),
            new Model(KubeScanner.modelCode, KubeScanner::new),
            new Model(Modus3.modelCode, Modus3::new),
            new Model(Modus3xPrinter.modelCodes, Modus3xPrinter::new),
            new Model(MpRanger.modelCode, MpRanger::new),
            new Model(My3Printer.modelCodes, My3Printer::new),
            new Model(MyPrinter.modelCodes, MyPrinter::new),
            new Model(P3Printer.modelCodes, P3Printer::new),
            new Model(Plus2Printer.modelCodes, Plus2Printer::new),
            new Model(Plus4Printer.modelCodes, Plus4Printer::new),
            new Model(Q1Q3Printer.modelCodes, Q1Q3Printer::new),
            new Model(SPrintPrinter.statusCodes, SPrintPrinter::new),
            new Model(Tg02hPrinter.modelCodes, Tg02hPrinter::new),
            new Model(Tg1260hPrinter.modelCodes, Tg1260hPrinter::new),
            new Model(Tg2460hEjPrinter.modelCodes, Tg2460hEjPrinter::new),
            new Model(Tg2460hPrinter.modelCodes, Tg2460hPrinter::new),
            new Model(Tg2480hPrinter.modelCodes, Tg2480hPrinter::new),
            new Model(Tl60Printer.modelCodes, Tl60Printer::new),
    };

    /**
     * The driver of the model whose id list holds printerId, or null when no model has it.
     */
    public static CustomPrinter createPrinter(int printerId, BasePrinter channel) {
        // A linear scan over every id of every model; an id found in no list falls through to
        // null, which the caller must check before use.
        for (Model model : models) {
            for (int id : model.ids) {
                // On a match, the reported id itself goes to the constructor together with the
                // channel.
                if (id == printerId)
                    return model.create.apply(printerId, channel);
            }
        }
        return null;
    }
}
