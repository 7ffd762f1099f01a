package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IExtractionOption;

/**
 * The option a caller hands to a cube data extraction: output stream, formatters and named options.
 */
public interface ICubeExtractionOption extends IExtractionOption
{
}
