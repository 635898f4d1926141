-- Stand-in for the hospital's SOAP web service: its database, written for the tests and the local start.
-- Each table holds ide + the columns the app lists in TABLES.java (all text) + the server's change time
-- fecha_act. Loaded by stubs.SoapServer into a fresh in-memory H2 (MODE=MSSQLServer) at each start.

create table ckadmusuarios (ide int identity primary key,
  usuario varchar(4000), password varchar(4000), fkckadmperfiles varchar(4000), fkckadmunidades varchar(4000),
  nombre varchar(4000), paterno varchar(4000), materno varchar(4000), calle varchar(4000), exterior varchar(4000),
  interior varchar(4000), colonia varchar(4000), cp varchar(4000), fkckadmestados varchar(4000),
  fkckadmmunicipios varchar(4000), telefonofijo varchar(4000), celular varchar(4000), otro_telefono varchar(4000),
  activa varchar(4000), ext varchar(4000), fkusuario varchar(4000), feccap varchar(4000), sip varchar(4000),
  mareli varchar(4000), fecha_act varchar(19));

create table ckadmunidades (ide int identity primary key,
  numext varchar(4000), fkckadmjurisdiccion varchar(4000), registro varchar(4000), colonia varchar(4000),
  latitud varchar(4000), fkckadmmunicipios varchar(4000), resultado varchar(4000), clues varchar(4000),
  nombre varchar(4000), localidad varchar(4000), sip varchar(4000), longitud varchar(4000),
  fkckadmtipounidad varchar(4000), fkckadmestados varchar(4000), calle varchar(4000), cp varchar(4000),
  fkusuario varchar(4000), feccap varchar(4000), mareli varchar(4000), fecha_act varchar(19));

create table pkadmalertas (ide int identity primary key,
  folio varchar(4000), fkckadmusuarios varchar(4000), usuario varchar(4000), titulo varchar(4000),
  alerta varchar(4000), fecha varchar(4000), registro varchar(4000), mareli varchar(4000), fecha_act varchar(19));

create table pkcinpacientes (ide int identity primary key,
  registro varchar(4000), nombre varchar(4000), paterno varchar(4000), materno varchar(4000), fkckadmsexo varchar(4000),
  fechanacimiento varchar(4000), desconocido varchar(4000), fkckadmunidades varchar(4000),
  fkckadmestadocivil varchar(4000), ocupacion varchar(4000), fkckadmescolaridad varchar(4000), curp varchar(4000),
  telefonofijo varchar(4000), celular varchar(4000), fkckadmderechohabiencia varchar(4000), resultado varchar(4000),
  fkckadmestadosnac varchar(4000), calle varchar(4000), exterior varchar(4000), interior varchar(4000),
  colonia varchar(4000), cp varchar(4000), fkckadmestados varchar(4000), fkckadmmunicipios varchar(4000),
  email varchar(4000), ext varchar(4000), feccap varchar(4000), fkusuario varchar(4000), sip varchar(4000),
  mareli varchar(4000), fecha_act varchar(19));

create table pkciningreso (ide int identity primary key,
  fkpkcinpacientes varchar(4000), fechaingreso varchar(4000), horaingreso varchar(4000), diabetes varchar(4000),
  hipertension varchar(4000), tabaquismo varchar(4000), fkckadmtipoobesidad varchar(4000), infartoagudo varchar(4000),
  hipercolesterolemia varchar(4000), shockcardiogenico varchar(4000), sintomas varchar(4000),
  fkckadmdolorpecho varchar(4000), tiempodolor varchar(4000), fechainiciosintomas varchar(4000),
  horainiciosintomas varchar(4000), fkckadmunidades varchar(4000), fkckadmcondicionter varchar(4000),
  fkckadmcomplicaciones varchar(4000), fkckadmusuarios varchar(4000), feccap varchar(4000), fkusuario varchar(4000),
  sip varchar(4000), mareli varchar(4000), fecha_act varchar(19));

create table skcindiagnosticos (ide int identity primary key,
  fkpkciningreso varchar(4000), fkckadmusuarios varchar(4000), desdiagnistico varchar(4000),
  fkckadmtipoaccion varchar(4000), fkckadmunidades varchar(4000), fecha varchar(4000), hora varchar(4000),
  feccap varchar(4000), fkusuario varchar(4000), sip varchar(4000), mareli varchar(4000), fecha_act varchar(19));

create table skcinadjuntosingreso (ide int identity primary key,
  fkpkciningreso varchar(4000), fkckadmtipoadjuntos varchar(4000), fkckadmusuarios varchar(4000),
  desfilename varchar(4000), ext varchar(4000), feccap varchar(4000), fkusuario varchar(4000), sip varchar(4000),
  mareli varchar(4000), fecha_act varchar(19));

create table skcinsolicituddiagnostico (ide int identity primary key,
  fkpkciningreso varchar(4000), fecha varchar(4000), hora varchar(4000), feccap varchar(4000), fkusuario varchar(4000),
  sip varchar(4000), mareli varchar(4000), fecha_act varchar(19));

create table skincmasinformacion (ide int identity primary key,
  fkpkciningreso varchar(4000), fkckadmusuarios varchar(4000), esrespuesta varchar(4000), descripcion varchar(4000),
  fecha varchar(4000), hora varchar(4000), feccap varchar(4000), fkusuario varchar(4000), sip varchar(4000),
  mareli varchar(4000), fecha_act varchar(19));

create table skcintraslados (ide int identity primary key,
  fkpkciningreso varchar(4000), fkckadmusuarios varchar(4000), fecha varchar(4000), hora varchar(4000),
  otrostratamientos varchar(4000), feccap varchar(4000), fkusuario varchar(4000), sip varchar(4000),
  mareli varchar(4000), fecha_act varchar(19));

-- Uploaded files (m0002), kept as the base64 text sent, by table and row ide; m0006 answers it back.
create table archivos (tabla varchar(200), indice varchar(20), datos clob, primary key (tabla, indice));

-- The views carry the column names the app's SelectXMLParser maps back to its local tables.
create view vw0000vistapkadmalertas as
  select ide as folio, fkckadmusuarios, usuario, titulo, alerta, fecha, registro, mareli, fecha_act
  from pkadmalertas;

create view vw0000vistapkciningreso as
  select ide as folio, fechaingreso as fecha_de_ingreso, horaingreso as hora_de_ingreso,
    fechainiciosintomas as fecha_inicio_sintomas, horainiciosintomas as hora_inicio_sintomas,
    tiempodolor as tiempo_del_dolor,
    case when fkckadmdolorpecho = '2' then 'No' else 'Sí' end as dolor_de_pecho,
    case when infartoagudo = '1' then 'true' else 'false' end as infarto_agudo_al_miocardio_previo,
    shockcardiogenico as shock_cardiogenico,
    fkpkcinpacientes, diabetes, hipertension, tabaquismo, fkckadmtipoobesidad, hipercolesterolemia, sintomas,
    fkckadmunidades, fkckadmcondicionter, fkckadmcomplicaciones, fkckadmusuarios, feccap, fkusuario, sip, mareli,
    fecha_act
  from pkciningreso;

create view vw0000vistaskcindiagnosticos as
  select ide as folio, desdiagnistico as diagnostico, fkpkciningreso, fkckadmusuarios, fkckadmtipoaccion,
    fkckadmunidades, fecha, hora, feccap, fkusuario, sip, mareli, fecha_act
  from skcindiagnosticos;
