// Stand-in for the Baidu Map SDK's TransitRouteLine: one transit route of an answer, as its steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.VehicleInfo;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteLine {
    private final List<TransitStep> steps = new ArrayList<>();

    public List<TransitStep> getAllStep() {
        return steps;
    }

    public static class TransitStep {
        public enum TransitRouteStepType { WAKLING }

        private TransitRouteStepType stepType;
        private String instructions;
        private VehicleInfo vehicleInfo;
        private RouteNode exit;

        public TransitRouteStepType getStepType() {
            return stepType;
        }

        public String getInstructions() {
            return instructions;
        }

        public VehicleInfo getVehicleInfo() {
            return vehicleInfo;
        }

        public RouteNode getExit() {
            return exit;
        }
    }
}
