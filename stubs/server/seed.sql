-- Stand-in for the hospital's SOAP web service: its starting data, written for the tests and the local start.
-- ide values come from the identity columns in insert order (units 1, 2; users 1, 2; alerts 1..4).
-- All change times (fecha_act) lie in the past, so later inserts move m0007's dates forward.

insert into ckadmunidades (nombre, clues, calle, numext, colonia, cp, localidad, fkckadmestados, fkckadmmunicipios,
  fkckadmjurisdiccion, fkckadmtipounidad, fkusuario, feccap, fecha_act) values
  ('Hospital General de Puebla', 'PLSSA001234', 'Av. 25 Poniente', '1301', 'Volcanes', '72410', 'Puebla', '22', '1684',
   '6', '1', '1', '2017-01-01', '2017-01-01 00:00:00');
insert into ckadmunidades (nombre, clues, calle, numext, colonia, cp, localidad, fkckadmestados, fkckadmmunicipios,
  fkckadmjurisdiccion, fkckadmtipounidad, fkusuario, feccap, fecha_act) values
  ('Hospital de la Mujer', 'PLSSA005678', 'Calle 5 de Mayo', '2800', 'Centro', '72000', 'Puebla', '22', '1684',
   '6', '1', '1', '2017-01-01', '2017-01-01 00:00:00');

-- ide 1: profile 5 (CONSTANTS.FILTER_USER_ID, restricted to its unit), unit 1
insert into ckadmusuarios (usuario, password, fkckadmperfiles, fkckadmunidades, nombre, paterno, materno,
  fkckadmestados, fkckadmmunicipios, celular, activa, fkusuario, feccap, fecha_act) values
  ('medico@hospital.mx', 'medico123', '5', '1', 'Laura', 'Hernández', 'Ruiz', '22', '1684', '2221234567', '1', '1',
   '2017-01-01', '2017-01-01 00:00:00');
-- ide 2: profile 1 (sees everything), unit 2
insert into ckadmusuarios (usuario, password, fkckadmperfiles, fkckadmunidades, nombre, paterno, materno,
  fkckadmestados, fkckadmmunicipios, celular, activa, fkusuario, feccap, fecha_act) values
  ('admin@hospital.mx', 'admin123', '1', '2', 'Jorge', 'Martínez', 'López', '22', '1684', '2227654321', '1', '1',
   '2017-01-01', '2017-01-01 00:00:00');

insert into pkadmalertas (fkckadmusuarios, usuario, titulo, alerta, fecha, registro, fecha_act) values
  ('1', 'medico@hospital.mx', 'Bienvenida', 'Bienvenido al registro de infartos de Puebla.', '2026-12-01',
   '2026-12-01', '2026-12-01 09:00:00');
insert into pkadmalertas (fkckadmusuarios, usuario, titulo, alerta, fecha, registro, fecha_act) values
  ('1', 'medico@hospital.mx', 'Guardia', 'Revise los ingresos pendientes de su unidad.', '2026-12-02',
   '2026-12-02', '2026-12-02 10:30:00');
insert into pkadmalertas (fkckadmusuarios, usuario, titulo, alerta, fecha, registro, fecha_act) values
  ('2', 'admin@hospital.mx', 'Bienvenida', 'Bienvenido al panel de administración.', '2026-12-01',
   '2026-12-01', '2026-12-01 09:05:00');
insert into pkadmalertas (fkckadmusuarios, usuario, titulo, alerta, fecha, registro, fecha_act) values
  ('2', 'admin@hospital.mx', 'Mantenimiento', 'El servidor se actualizará el fin de semana.', '2026-12-03',
   '2026-12-03', '2026-12-03 18:00:00');
update pkadmalertas set folio = cast(ide as varchar);
