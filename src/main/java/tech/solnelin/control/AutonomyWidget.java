/*
 * Widget kind at index 3 of StationWidget.TYPES, so it shows autonomy hours.
 */
package tech.solnelin.control;

public class AutonomyWidget extends StationWidget {}
