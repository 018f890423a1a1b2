package com.fentalix.compile;

import java.util.List;
import java.util.Map;

/**
 * Case targets are held as Symbols and resolved to Labels only when emitting, so remap can
 * substitute symbols.
 */
public class TableSwitchInsn extends Instruction {
    public int min;
    public int max;
    public Symbol defaultLabel;
    public List<Symbol> labels;

    public TableSwitchInsn(int min, int max, Symbol defaultLabel, Symbol... labels) {
        super(170);
        this.min = min;
        this.max = max;
        this.defaultLabel = defaultLabel;
        this.labels = ListUtil.toList(labels);
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void accept(MethodEmitter methodEmitter) {
        // There is one label per key from min to max inclusive, in order. For example, min 3 and
        // max 5 needs three labels.
        int size = labels.size();
        Label[] labelArray = new Label[size];
        for (int i = 0; i < size; i++) {
            labelArray[i] = labels.get(i).getLabel();
        }
        methodEmitter.visitTableSwitchInsn(min, max, defaultLabel.getLabel(), labelArray);
        // Emission continues with the linked instruction that follows this one.
        writeNext(methodEmitter);
    }

    @Override
    public Instruction remap(Map labelsToSymbols) {
        // Both the default target and every case target are looked up in the same map. The
        // resulting copy keeps this instruction's links.
        Symbol defaultSymbol = (Symbol) labelsToSymbols.get(defaultLabel);
        Symbol[] symbols = Instruction.remapSymbols(labels, labelsToSymbols);

        TableSwitchInsn tableSwitchInsn = new TableSwitchInsn(min, max, defaultSymbol, symbols);
        return tableSwitchInsn.copyLinksFrom(this);
    }
}
