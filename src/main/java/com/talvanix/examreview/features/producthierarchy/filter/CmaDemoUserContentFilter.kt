/*
 * Demo content filter that keeps one main-course unit per section.
 */
package com.talvanix.examreview.features.producthierarchy.filter

class CmaDemoUserContentFilter : DemoUserContentFilter(maxUnitsInSection = 1)
