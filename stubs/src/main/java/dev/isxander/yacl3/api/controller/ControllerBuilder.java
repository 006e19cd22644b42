// Stand-in for YACL 3's ControllerBuilder: picks the widget that edits an option.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public interface ControllerBuilder<T> {
    /**
     * The option the widget edits. The stand-in draws no widgets; users act through the option itself.
     */
    Option<T> option();
}
