// Stand-in for the tax base library: the click handler of a job's progress form.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

public class CalcTaskClick {
}
