package com.fentalix.compile;

public interface ParamTypeVisitor {
    void accept(int length, ParamType type);

    void finish();
}
