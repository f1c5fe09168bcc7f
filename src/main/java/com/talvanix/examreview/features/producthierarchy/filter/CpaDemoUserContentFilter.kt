/*
 * Demo content filter that keeps two main-course units per section.
 */
package com.talvanix.examreview.features.producthierarchy.filter

class CpaDemoUserContentFilter : DemoUserContentFilter(maxUnitsInSection = 2)
